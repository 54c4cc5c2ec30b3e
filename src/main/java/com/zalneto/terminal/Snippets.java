/*
 * Stores named command snippets as files in one shared static directory, keeping code, variables
 * and comment under fixed tags through a DataFile, and replays a snippet into a TerminalSession.
 * Paths are built from the directory when they are used, so setDirectory must come before snippets
 * are opened or listed. execute asks a Listener for variable values and substitutes them into the
 * code. It then sends one DEL per character of the snippet name, followed by each non-empty line
 * ending in a carriage return.
 */
package com.zalneto.terminal;

import java.io.File;

public class Snippets {
    private static String directory = "";
    private static final String tag_code = "code", tag_vars = "variables", tag_comment = "comment";

    private DataFile dataFile;
    private String name;

    public static void setDirectory(String dir) {
        directory = dir;
    }

    public static String getDirectory() {
        return directory;
    }

    private static String getPath(String name) {
        return directory + '/' + name;
    }

    public static String[] list() {
        return new File(directory).list();
    }

    public Snippets(String name) {
        dataFile = new DataFile();
        dataFile.open(getPath(name));
        this.name = name;
    }

    public void close() {
        dataFile.free();
    }

    public int creat(String code, String vars, String comment) {
        return dataFile.write(new String[] {tag_code, tag_vars, tag_comment}, new String[] {code, vars, comment});
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return dataFile.getDataForTag(tag_code);
    }

    public String getVariables() {
        return dataFile.getDataForTag(tag_vars);
    }

    public String getComment() {
        return dataFile.getDataForTag(tag_comment);
    }

    public void execute(Listener listener, TerminalSession session) {
        String code = getCode() + "\n";
        if (listener != null) {
            String vars = getVariables();
            if (! vars.isEmpty()) {
                // A limit of 0 drops trailing empty strings, so "a;b;" yields two names.
                String[] variables = vars.split(";", 0);
                if (variables.length > 0) {
                    String[] values = listener.onGetVariableValue(variables, getComment());
                    // Only occurrences preceded by a space are replaced, so with variable "$x" and
                    // value "1", "echo $x" becomes "echo 1"; values needs at least one entry per
                    // variable, or indexing throws.
                    for (int i = 0; i < variables.length; ++i)
                        code = code.replace(" " + variables[i], " " + values[i]);
                }
            }
        }
        StringBuilder backSpace = new StringBuilder();
        for (int i = 0; i < name.length(); ++i)
            backSpace.append((char) 127);
        session.clientInput(backSpace.toString());
        for (String command : code.split("\n"))
            if (! command.isEmpty())
                session.clientInput(command + "\r");
    }

    public interface Listener {
        String[] onGetVariableValue(String[] variables, String comment);
    }
}
