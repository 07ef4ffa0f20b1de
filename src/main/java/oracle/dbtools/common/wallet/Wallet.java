package oracle.dbtools.common.wallet;

/**
 * A wallet of credentials, given to the configuration and the application scope.
 */
public class Wallet {
}
