package oracle.dbtools.ocs.configuration;

/**
 * The files of the server's TLS certificate: the public certificate and its private key.
 */
public class CertificateBundle {
    private CertificateFile certificatePublic;
    private CertificateFile certificateKey;

    public CertificateFile getCertificatePublic() {
        return certificatePublic;
    }

    public CertificateFile getCertificateKey() {
        return certificateKey;
    }

    /**
     * One file of the bundle.
     */
    public static class CertificateFile {
        private String path;

        public String getPath() {
            return path;
        }
    }
}
