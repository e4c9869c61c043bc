// Stand-in for the NIFCloud mobile backend SDK (com.nifcloud.mbaas.core.NCMBException):
// the checked exception of the data store, with an error code.
package com.nifcloud.mbaas.core;

public class NCMBException extends Exception {
    /** No object with the given objectId exists in the class. */
    public static final String DATA_NOT_FOUND = "E404001";
    /** Any other failure, such as the local data file being unreadable. */
    public static final String GENERIC_ERROR = "E100001";

    private final String code;

    public NCMBException(String code, String message) {
        super(message);
        this.code = code;
    }

    public NCMBException(Throwable cause) {
        super(cause);
        this.code = GENERIC_ERROR;
    }

    public String getCode() {
        return code;
    }
}
