package de.cyvaren.inv.tool;

import de.cyvaren.inv.tool.exception.ArgException;

public final class Fix extends Static {

    /**
     * Throws ArgException when <code>condition</code> is <code>false</code>.
     * Use for function's preconditions checking
     * @param condition precondition to check
     */
    public static void require (boolean condition) {
        if (!condition) {
            throw new ArgException();
        }
    }

    /**
     * Throws ArgException when <code>condition</code> is <code>false</code>.
     * Use for function's preconditions checking
     * @param condition precondition to check
     * @param message message in case of condition is false
     */
    public static void require (boolean condition, String message) {
        if (!condition) {
            throw new ArgException(message);
        }
    }

    /**
     * Throws ArgException when any one of <code>condition</code>
     * or <code>otherCondition</code> is <code>false</code>.
     * Use for function's preconditions checking
     * @param condition a precondition to check
     * @param otherCondition an another precondition to check
     * @param message message in case of condition is false
     * @param otherMessage message in case of otherCondition is false
     */
    public static void require (boolean condition, boolean otherCondition,
            String message, String otherMessage) {
        if (condition) {
            if (!otherCondition) {
                throw new ArgException(otherMessage);
            }
        } else {
            if (!otherCondition) {
                throw new ArgException(message + " " + otherMessage);
            } else {
                throw new ArgException(message);
            }
        }
    }

    /**
     * Throws ArgException when any one of <code>condition</code>,
     * or <code>otherCondition</code>, or <code>thirdCondition</code> is <code>false</code>.
     * Use for function's preconditions checking
     * @param condition a precondition to check
     * @param otherCondition an another precondition to check
     * @param thirdCondition a third precondition to check
     * @param message message in case of condition is false
     * @param otherMessage message in case of otherCondition is false
     * @param thirdMessage message in case of thirdCondition is false
     */
    public static void require (boolean condition, boolean otherCondition, boolean thirdCondition,
            String message, String otherMessage, String thirdMessage) {
        if (condition) {
            if (otherCondition) {
                if (!thirdCondition) {
                    throw new ArgException(thirdMessage);
                }
            } else if (thirdCondition) {
                throw new ArgException(otherMessage);
            } else {
                throw new ArgException(otherMessage + " " + thirdMessage);
            }
        } else {
            if (otherCondition) {
                if (!thirdCondition) {
                    throw new ArgException(message + " " + thirdMessage);
                } else {
                    throw new ArgException(message);
                }
            } else {
                if (thirdCondition) {
                    throw new ArgException(message + " " + otherMessage);
                } else {
                    throw new ArgException(message + " " + otherMessage + " " + thirdMessage);
                }
            }
        }
    }

}
