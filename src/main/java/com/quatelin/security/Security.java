package com.quatelin.security;

import java.io.File;
import java.security.ProtectionDomain;

/**
 * Grants access by stack position rather than identity. The method that called the caller of
 * verify is matched against the token's members, so the frame indices below depend on this exact
 * call depth.
 */
public final class Security {
    /**
     * Verifies that the Call Invoker has access to a protected member
     *
     * @param token Token representing the resource to be verified
     * @return true if given resource allows call invoker access
     */
    public static final boolean verify(AccessToken token) {
        // Any failure leaves this false, so verify denies instead of throwing. Failures include no
        // matching frame, an unloadable class or a missing code source.
        boolean bvalid = false;
        try {
            // get information about call to method
            StackTraceElement caller = getCallInvoker();

            // iterate member class, file, method, line numbers and check validity
            for (AccessTokenMember atm : token.getTokenMembers()) {
                // A member grants access only when every field it sets matches. The first member
                // that grants ends the loop.
                if (checkFile(atm, caller)) {
                    // class check succeeded so return true
                    bvalid = true;
                    break;
                }
            } // end for
        } catch (Exception e) {
        } // end try/catch
        return bvalid;
    } // end verify

    private static final boolean checkFile(AccessTokenMember atm, StackTraceElement caller) throws Exception {
        // get reference to invoking class and verify access
        Class invoker = Class.forName(caller.getClassName());
        ProtectionDomain pd = invoker.getProtectionDomain();
        String pathToCheck = null;
        if (pd != null) {
            // The location of the class's code source, converted to a file system path. It is
            // compared by exact string equality, so a member's file name must be written in the
            // same path form.
            pathToCheck = new File(pd.getCodeSource().getLocation().toURI()).getPath();
        } // end if
        // A null file name accepts any location, including a class with no protection domain.
        return (atm.getFileName() == null)
                ? checkClass(atm, caller)
                : ((pathToCheck != null && atm.getFileName().equals(pathToCheck)) ? checkClass(atm, caller) : false);
    } // end checkFile

    private static final boolean checkClass(AccessTokenMember atm, StackTraceElement caller) {
        return (atm.getClassName() == null)
                ? checkMethod(atm, caller)
                : ((atm.getClassName().equals(caller.getClassName())) ? checkMethod(atm, caller) : false);
    } // end checkClass

    private static final boolean checkMethod(AccessTokenMember atm, StackTraceElement caller) {
        return (atm.getMethodName() == null)
                ? checkLineNumbers(atm, caller)
                : ((atm.getMethodName().equals(caller.getMethodName())) ? checkLineNumbers(atm, caller) : false);
    } // end checkMethod

    /**
     * A null line list accepts any line. An empty array rejects every line.
     */
    private static final boolean checkLineNumbers(AccessTokenMember atm, StackTraceElement caller) {
        boolean bValidLine = true;
        if (atm.getLineNumbers() != null) {
            // a line list is given, so the caller's line must be in it
            bValidLine = false;
            int lines[] = atm.getLineNumbers();
            for (int i = 0; i < lines.length; i++) {
                if (caller.getLineNumber() == lines[i]) {
                    bValidLine = true;
                    break;
                } // end if
            } // end for
        } // end if
        return bValidLine;
    } // end checkLineNumbers

    /**
     * Index 3 is the caller of whichever method called getCaller, since frames 0 to 2 are
     * getStack, getCaller and that method.
     */
    private static final StackTraceElement getCaller() throws Exception {
        return getStack()[3];
    } // end getCaller

    private static final StackTraceElement getCallInvoker() throws Exception {
        StackTraceElement[] stack = getStack();
        // Frames 0 to 3 are getStack, getCallInvoker, verify and verify's caller, so frame 4 is
        // the method being checked. A negative line number means that frame has no line
        // information, and the search moves up to the first frame that has one.
        boolean noLineNumber = stack[4].getLineNumber() < 0;
        if (noLineNumber) {
            for (int i = 5; i < stack.length; i++) {
                if (stack[i].getLineNumber() > 0) {
                    return stack[i];
                } // end if
            } // end for
            // verify catches this and returns false.
            throw new Exception("Call invoker could not be determined");
        } else {
            return stack[4];
        } // end if/else
    } // end getCallInvoker

    private static final StackTraceElement[] getStack() {
        return new Throwable().getStackTrace();
    } // end getStack
} // end class
