package config;

/** Paths on the school server, beside its other *.php services. */
public final class ApiEndpoints {
    /**
     * These are relative names, joined straight onto the server base URL, like
     * get-collections.php.
     */
    public static final String INITIATE_TRANSACTION = "initiate-transaction.php";
    public static final String CONFIRM_TRANSACTION = "confirm-transaction.php";
}
