/*
 * Wraps a native data-file object that is addressed by a long handle; each method passes the
 * handle and its arguments to the matching Terminal call and returns that call's result.
 */
package com.zalneto.terminal;

public class DataFile {
    /**
     * Holds the handle from Terminal.dataFileInit; free sets it to -1, and the other methods pass
     * it on without checking.
     */
    private long cppClass;

    public DataFile() {
        cppClass = Terminal.dataFileInit();
    }

    /**
     * The -1 check keeps a second call, including the one from finalize, from destroying the same
     * handle twice.
     */
    public void free() {
        if (cppClass != -1) {
            Terminal.dataFileDestroy(cppClass);
            cppClass = -1;
        }
    }

    @Override
    protected void finalize() {
        free();
    }

    public int open(String path) {
        return Terminal.dataFileOpen(cppClass, path);
    }

    public int write(String[] tags, String[] values) {
        return Terminal.dataFileWrite(cppClass, tags, values);
    }

    public String getDataForTag(String tag) {
        return Terminal.dataFileGetDataForTag(cppClass, tag);
    }

    public int writeDataForFile(String filePath) {
        return Terminal.dataFileWriteDataForFile(cppClass, filePath);
    }

    public int readDataForFile(String dirPath) {
        return Terminal.dataFileReadDataForFile(cppClass, dirPath);
    }

    /**
     * This two-argument form goes to dataFileReadDataForFileTag instead of
     * dataFileReadDataForFile.
     */
    public int readDataForFile(String dirPath, String fileName) {
        return Terminal.dataFileReadDataForFileTag(cppClass, dirPath, fileName);
    }
}
