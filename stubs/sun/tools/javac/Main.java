/*
 * Stand-in for the old JDK's sun.tools.javac.Main, which JDK 17 no longer has.
 * It hands the compile on to JDK 17's javax.tools compiler and writes the
 * compiler's messages to the given stream.
 */
package sun.tools.javac;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public class Main
{
    private OutputStream out;
    private String program;

    public Main(OutputStream out, String program)
    {
        this.out = out;
        this.program = program;
    }

    public synchronized boolean compile(String[] argv)
    {
        PrintStream msg = new PrintStream(out, true);
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null)
        {
            msg.println(program + ": no Java compiler in this Java runtime");
            return false;
        }
        Vector args = new Vector();
        boolean classpath = false;
        // This stub silently drops -depend and -Xdepend, which the old compiler acted on.
        for (int i = 0; i < argv.length; i++)
        {
            String a = argv[i];
            // flags of the old compiler that javac 17 refuses
            if (a.equals("-depend") || a.equals("-Xdepend"))
                continue;
            if (a.equals("-classpath") || a.equals("-cp") || a.equals("--class-path"))
                classpath = true;
            args.addElement(a);
        }
        if (!classpath)
        {
            args.insertElementAt(System.getProperty("java.class.path"), 0);
            args.insertElementAt("-classpath", 0);
        }
        String[] a = new String[args.size()];
        args.copyInto(a);
        return compiler.run(null, out, out, a) == 0;
    }
}
