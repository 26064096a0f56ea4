/*
 * Wraps a native process-control library behind static methods that run commands, start, end, kill
 * and query processes, and report the current process ID and some paths. The static block records
 * whether the host is Windows and tries once to load the library. Each public method that reaches
 * native code goes through a wrapper that checks isValid first and otherwise returns a fixed
 * fallback value. Callers therefore need isValid or getInvalidReason to tell a real result from an
 * absent library.
 */
package com.zendator.util;

public class NativeExecer
{
    /**
     * These are compared against getProcessStatus results. getProcessStatus also returns PROC_ERR
     * when the library did not load.
     */
    public static final int PROC_ALIVE = 0;
    public static final int PROC_DEAD = 1;
    public static final int PROC_ERR = 2;
    
    /**
     * Returned by exec and waitForChildren in place of a native result when the library failed to
     * load.
     */
    public static final int LIB_NOTFOUND = -1;
    
    private static boolean _isValid;

    /**
     * Holds whatever the failed load threw, and stays null after a successful load.
     */
    private static Throwable _invalidReasonThrowable;
    
    /**
     * This initializer runs before the static block because it comes first in the source, so the
     * block's later assignment of true is kept.
     */
    private static boolean _isOSWindows = false;
    
    static
    {
        String os = System.getProperty("os.name");
        // Any os.name starting with "Win" counts as Windows, and the check is case-sensitive.
        if (os.startsWith("Win"))
        {
            _isOSWindows = true;
        }
        
        try
        {
            // Catching Throwable matters here because a missing library surfaces as an Error. Left
            // uncaught, it would make the class fail to initialize and every later use of it
            // throw.
            System.loadLibrary("jexec");
            _isValid = true;
        }
        catch (Throwable t)
        {
            _invalidReasonThrowable = t;
            _isValid = false;
        }
    }
    
    public static boolean isOSWindows()
    {        
        return _isOSWindows;
    }
    
    /**
     * On Windows the process counts as alive only if the native status equals PROC_ALIVE, so
     * PROC_DEAD and PROC_ERR both give false. Elsewhere the native existence check decides, and
     * either path gives false without the library.
     */
    public static boolean isProcessAlive(
        long processID)
    {
        if (_isOSWindows)
        {
            return NativeExecer.getProcessStatus(processID) == NativeExecer.PROC_ALIVE;
        }
        else
        {
            return isProcess(processID);
        }
    }
    
    public static boolean isValid()
    {        
        return _isValid;
    }
    
    public static Throwable getInvalidReason()
    {
        return _invalidReasonThrowable;
    }
    
    /**
     * Sends the single command as a one-element array through the array overload, so the same
     * library check applies.
     */
    public static int exec(
        String command)
    {
        return exec(
            new String[] {command});
    }
    
    public static int exec(
        String[] commands)
    {
        if (isValid())
        {
            return execCommand(
                commands);
        }
        else
        {
            return LIB_NOTFOUND;
        }
    }
    
    private static native int execCommand(
        String[] commands);
    
    /**
     * Delegates with launchInShell set to false.
     */
    public static long startProcess(
        String command,
        String startDirectory,
        String environmentVariables)
    {
        return startProcess(
            command,
            startDirectory,
            environmentVariables,
            false);
    }
    
    public static long startProcess(
        String command,
        String startDirectory,
        String environmentVariables,
        boolean launchInShell)
    {
        long result;
        
        // The (int) cast keeps only the low 32 bits of the native value before the unsigned
        // conversion. Without the library the result is 0 instead.
        if (isValid())
        {
            // Treat the native process ID as an unsigned 32 bit value.
            result = DataTranslator.getUnsignedLongForInt(
                (int) startProcessNative(
                    command,
                    startDirectory,
                    environmentVariables,
                    launchInShell));
        }
        else
        {
            result = 0;
        }
        
        return result;
    }
    
    private static native long startProcessNative(
        String command,
        String startDirectory,
        String environmentVariables,
        boolean launchInShell);
    
    public static boolean endProcess(
        long processID)
    {
        boolean result;
        
        if (isValid())
        {
            result = endProcessNative(
                processID);
        }
        else
        {
            result = false;
        }
        
        return result;
    }
    
    private static native boolean endProcessNative(
        long processID);
    
    
    public static boolean isProcess(long processId)
    {
        boolean valid;
        
        if (isValid())
        {
            valid = isProcessNative(processId);
        }
        else
        {
            valid = false;
        }
        
        return valid;
    }
    
    private static native boolean isProcessNative(long processId);

    
    public static int getProcessStatus(long processId)
    {
        int status;
        
        if (isValid())
        {
            status = getProcessStatusNative(processId);
        }
        else
        {
            status = PROC_ERR;
        }
        
        return status;
    }    
    
    private static native int getProcessStatusNative(long processId);
    
    
    public static long getCurrentProcessID()
    {
        long id;
        
        // This uses the same low-32-bit handling as startProcess, and falls back to 0 when the
        // library did not load.
        if (isValid())
        {
            // Treat the native process ID as an unsigned 32 bit value.
            id = DataTranslator.getUnsignedLongForInt(
                (int)getCurrentProcessIDNative());
        }
        else
        {
            id = 0;
        }
                    
        return id;
    }
    
    private static native long getCurrentProcessIDNative();
    
    
    /**
     * Yields null instead of a path when the library did not load, and getJavaExecutableName
     * behaves the same way.
     */
    public static String getLibraryDirectory()
    {
        String result;
        
        if (isValid())
        {
            result = getLibraryDirectoryNative();
        }
        else
        {
            result = null;
        }
        
        return result;
    }
    
    private static native String getLibraryDirectoryNative();
    
    
    public static String getJavaExecutableName()
    {
        String result;
        
        if (isValid())
        {
            result = getJavaExecutableNameNative();
        }
        else
        {
            result = null;
        }
        
        return result;
    }
    
    private static native String getJavaExecutableNameNative();

    /**
     * Returns false both when the native call reports false and when the library never loaded.
     */
    public static boolean killProcess(long processID)
    {
        boolean result;
        
        if (isValid())
        {
            result = killProcessNative(processID);
        }
        else
        {
            result = false;
        }
        
        return result;
    }
    
    private static native boolean killProcessNative(long processID);
    
    /**
     * Passes the native result through unchanged, or gives LIB_NOTFOUND when the library did not
     * load.
     */
    public static int waitForChildren()
    {
        int result;
        
        if (isValid())
        {
            result = waitForChildrenNative();
        }
        else
        {
            result = LIB_NOTFOUND;
        }
        
        return result;
    }
    
    private static native int waitForChildrenNative();
}
