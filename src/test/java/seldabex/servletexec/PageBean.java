package seldabex.servletexec;

/** A bean for the JSP pages of PagesTest. */
public class PageBean implements java.io.Serializable
{
	private String name = "nobody";
	/**
	 * It is set from the age parameter when a page uses property="*".
	 */
	private int age;

	public String getName() { return name; }
	public void setName(String n) { name = n; }
	public int getAge() { return age; }
	public void setAge(int a) { age = a; }
}
