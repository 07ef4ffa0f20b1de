/*
 * Checks a SAML response posted back by an identity provider and turns it into a JSON user record.
 * getUserDetails decodes the posted value, verifies its XML signature against the certificate in
 * SAMLCredentials, then parses it again for processSAML. processSAML ties the signed element to
 * this sign-in through the session's samlRequestId and redirecturi, requires the configured
 * entityID as audience, checks the NotBefore and NotOnOrAfter window with five minutes of skew,
 * and extracts the email attribute. validateSignature and processSAML both locate the signed
 * element with findSignatureNode, trying Assertion first and then Response.
 */
package oracle.dbtools.onprem;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.plugin.api.logging.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class SAMLAuthProvider extends BAASAuthProvider {
    SAMLAuthProvider(SAMLCredentials credentials, BAASAuthProvider.AuthProtocol protocol) {
        super(credentials, protocol);
    }

    /**
     * One sign-in attempt: the raw SAMLResponse value as posted and the session entries it must
     * match, read here under samlRequestId and redirecturi.
     */
    static class SAMLAssertion implements BAASAuthProvider.AuthProtocol {
        private final String SAMLResponse;
        private final Map<String, String> sessionMap;
        private final BAASAuthProvider.Protocol protocol;
        private final Log log;

        SAMLAssertion(String SAMLResponse, Map<String, String> sessionMap, Log log) {
            this.log = log;
            this.sessionMap = sessionMap;
            protocol = BAASAuthProvider.Protocol.SAML_ASSERTION;
            this.SAMLResponse = SAMLResponse;
        }

        /**
         * Returns true only when the first signature found verifies against the public key of the
         * configured certificate; a missing signature, an unreadable certificate or malformed XML
         * throws instead of returning false.
         */
        private static boolean validateSignature(String xml, String trustedCertPem) throws Exception {
            // Load XML Document
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required for getElementsByTagNameNS and for the XML signature
            // API to recognise the Signature element.
            dbf.setNamespaceAware(true);
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // Reject DOCTYPE declarations to prevent external entity resolution
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));


            // Find <Signature>, first try in <Assertion>, then fallback to <Response>
            Node signatureNode = findSignatureNode(doc, "Assertion");
            // Uses the same Assertion-then-Response order as processSAML, so both methods act on
            // the same element of the same text.
            if (signatureNode == null) {
                signatureNode = findSignatureNode(doc, "Response");
                if (signatureNode == null) {
                    throw new Exception("No signature found in Assertion or Response.");
                }
            }

            // Load trusted public certificate
            X509Certificate trustedCert = loadCertificateFromPem(trustedCertPem);

            // Prepare the signature validation context
            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            // The key from the configured certificate is the only key offered, so a signature made
            // with any other key fails validation.
            DOMValidateContext valContext = new DOMValidateContext(trustedCert.getPublicKey(), signatureNode);
            // Registers the parent's unqualified ID attribute as an XML ID so the signature's
            // Reference URI, such as #abc, can be dereferenced to that element; without it,
            // resolving the reference fails.
            valContext.setIdAttributeNS(
                    (Element) signatureNode.getParentNode(),
                    null,
                    "ID"
            );
            XMLSignature signature = factory.unmarshalXMLSignature(valContext);

            // Validate the signature
            return signature.validate(valContext);
        }

        /**
         * Scans elements with the given local name in any namespace, in document order, and
         * returns the first XML-DSig Signature found anywhere beneath one of them, not only as a
         * direct child; returns null when none has one.
         */
        private static Node findSignatureNode(Document doc, String parentTag) {
            NodeList nodes = doc.getElementsByTagNameNS("*", parentTag);
            for (int i = 0; i < nodes.getLength(); i++) {
                Element parent = (Element) nodes.item(i);
                NodeList children = parent.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
                if (children.getLength() > 0) {
                    return children.item(0);
                }
            }
            return null;
        }

        /**
         * Accepts either a full PEM block or bare base64: the armour lines and all whitespace,
         * including line breaks, are removed before decoding, and invalid base64 throws
         * IllegalArgumentException.
         */
        private static X509Certificate loadCertificateFromPem(String pem) throws Exception {
            String sanitized = pem
                    .replace("-----BEGIN CERTIFICATE-----", "")
                    .replace("-----END CERTIFICATE-----", "")
                    .replaceAll("\\s+", "");
            byte[] certBytes = Base64.getDecoder().decode(sanitized);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certBytes));
        }

        /**
         * Checks the signed element's bindings to this sign-in and its validity window, then
         * returns the email attribute text; each failed check throws with a message that
         * getUserDetails logs and replaces.
         */
        private String processSAML(
                Document doc, String expectedInResponseTo, String entityID) throws Exception {
// Namespace context for samlp and saml
            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xpath = xPathFactory.newXPath();

            // Maps the samlp and saml prefixes used in the expressions below; any other prefix
            // maps to the empty namespace, and only prefix-to-URI lookup is implemented.
            NamespaceContext nsContext = new NamespaceContext() {
                @Override
                public String getNamespaceURI(String prefix) {
                    return switch (prefix) {
                        case "samlp" -> "urn:oasis:names:tc:SAML:2.0:protocol";
                        case "saml" -> "urn:oasis:names:tc:SAML:2.0:assertion";
                        default -> "";
                    };
                }

                @Override
                public String getPrefix(String namespaceURI) {
                    return null;
                }

                @Override
                public Iterator<String> getPrefixes(String namespaceURI) {
                    return null;
                }
            };
            xpath.setNamespaceContext(nsContext);

            // Step 1: Find the <Assertion>'s signature, falling back to a signed <Response>'s
            Node signatureNode = findSignatureNode(doc, "Assertion");
            if (signatureNode == null) {
                signatureNode = findSignatureNode(doc, "Response");
            }
            if (signatureNode == null) {
                throw new Exception("SAML Assertion not found in the response.");
            }
            log.finer("SAML Assertion Found.");
            // The signed element is the one carrying the validated signature
            Node signedNode = signatureNode.getParentNode();
            // Get InResponseTo from within the signed element
            String expression = "Response".equals(signedNode.getLocalName())
                    ? "@InResponseTo" : ".//saml:SubjectConfirmationData/@InResponseTo";
            String inResponseTo = (String) xpath.evaluate(expression, signedNode, XPathConstants.STRING);
            // A signed Assertion without SubjectConfirmationData binds no request: use the Response's
            if (inResponseTo.isEmpty()) {
                inResponseTo = (String) xpath.evaluate("/samlp:Response/@InResponseTo", doc, XPathConstants.STRING);
            }
            log.finer("processSAML InResponseTo: " + inResponseTo);

            // Step 2: Validate InResponseTo
            if (inResponseTo == null) {
                throw new Exception("SAML Response missing InResponseTo attribute.");
            }
            log.finer("Expected InResponseTo: " + expectedInResponseTo);
            log.finer("Actual InResponseTo: " + inResponseTo);

            // When the session holds no samlRequestId the expected value is null, so every
            // response is rejected as a mismatch.
            if (!inResponseTo.equals(expectedInResponseTo)) {
                throw new Exception("InResponseTo mismatch. Expected: " + expectedInResponseTo + ", Actual: " + inResponseTo);
            }
            log.fine("SAML InResponseTo validation successful.");
            // The assertion must be posted to this sign-in's callback
            String recipient = xpath.evaluate(".//saml:SubjectConfirmationData/@Recipient", signedNode);
            // An absent Recipient evaluates to an empty string and a session without redirecturi
            // gives null, which no string equals, so that case always throws.
            if (!recipient.equals(sessionMap.get("redirecturi"))) {
                throw new Exception("Recipient mismatch. Expected: " + sessionMap.get("redirecturi") + ", Actual: " + recipient);
            }
            // Step 3: Validate Conditions
            Node conditionsNode = (Node) xpath.evaluate(".//saml:Conditions", signedNode, XPathConstants.NODE);
            if (conditionsNode == null) {
                throw new Exception("Missing Conditions in SAML assertion");
            }
            // and be meant for this service provider, the Issuer of the AuthnRequest
            NodeList audiences = (NodeList) xpath.evaluate("saml:AudienceRestriction/saml:Audience", conditionsNode, XPathConstants.NODESET);
            // At least one Audience, compared after trimming, must equal the configured entityID;
            // with no Audience at all this stays false and the method throws.
            boolean audienceMatches = false;
            for (int i = 0; i < audiences.getLength(); i++) {
                audienceMatches |= audiences.item(i).getTextContent().trim().equals(entityID);
            }
            if (!audienceMatches) {
                throw new Exception("SAML assertion not meant for " + entityID);
            }

            NamedNodeMap condAttrs = conditionsNode.getAttributes();
            // getAttrValue throws when either bound is missing, so both are required.
            String notBeforeStr = getAttrValue(condAttrs, "NotBefore");
            String notOnOrAfterStr = getAttrValue(condAttrs, "NotOnOrAfter");
            log.fine("NotBefore: " + notBeforeStr);
            log.fine("NotOnOrAfter: " + notOnOrAfterStr);
            Instant now = Instant.now();
            // Instant.parse requires ISO-8601 instant text; anything else throws, ending as the
            // generic assertion failure in getUserDetails.
            Instant notBefore = Instant.parse(notBeforeStr);
            Instant notOnOrAfter = Instant.parse(notOnOrAfterStr);

            log.fine("Conditions: NotBefore=" + notBefore + ", NotOnOrAfter=" + notOnOrAfter + ", Now=" + now);

            // 300000 ms allowance on each bound for clocks that disagree.
            long clockSkewMillis = 5 * 60 * 1000; // 5 minutes

            // Example: with NotBefore 4 minutes after now, now plus 5 minutes is past it and the
            // assertion is accepted; at 6 minutes ahead it is rejected.
            if (now.toEpochMilli() + clockSkewMillis < notBefore.toEpochMilli()) {
                throw new Exception("SAML assertion not yet valid.");
            }

            // NotOnOrAfter is exclusive: acceptance lasts until now reaches NotOnOrAfter plus 5
            // minutes, and at exactly that millisecond the >= check rejects it.
            if (now.toEpochMilli() - clockSkewMillis >= notOnOrAfter.toEpochMilli()) {
                throw new Exception("SAML assertion expired.");
            }

            log.finer("SAML Assertion Conditions (timestamps) are valid.");

            // Step 4: Extract Email from AttributeStatement
            String email = xpath.evaluate(".//saml:Attribute[@Name='http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress']/saml:AttributeValue", signedNode);
            log.finer("Email: " + email);
            return email;
        }

        private static String getAttrValue(NamedNodeMap attrs, String name) throws Exception {
            Node node = attrs.getNamedItem(name);
            if (node == null) {
                throw new Exception("Missing " + name + " attribute.");
            }
            return node.getNodeValue();
        }


        /**
         * Tries strict base64 first; any failure falls back to treating the input as a
         * URL-encoded, possibly URL-safe base64 value, optionally inside a query string. Decoded
         * bytes are read as UTF-8, which replaces malformed sequences rather than failing. A
         * failure in both paths throws RuntimeException, which getUserDetails does not catch, so
         * it escapes there rather than as AuthProtocolException.
         */
        public static String decodeSamlResponse(String rawInput) {
            try {
                // 1. Try plain Base64 first
                byte[] decodedBytes = Base64.getDecoder().decode(rawInput);
                return new String(decodedBytes, StandardCharsets.UTF_8);
            } catch (Exception e) {

                // 2. Otherwise, assume it's URL-encoded + base64
                try {
                    // Remove any leading parameters if necessary
                    String cleaned = rawInput.trim();

                    // 2a. Remove "SAMLResponse=" prefix if present
                    if (cleaned.contains("SAMLResponse=")) {
                        // Keeps only what follows the first SAMLResponse=, so
                        // a=1&SAMLResponse=QUJD&b=2 becomes QUJD&b=2 before the next step trims it
                        // at the ampersand to QUJD.
                        cleaned = cleaned.substring(cleaned.indexOf("SAMLResponse=") + "SAMLResponse=".length());
                    }

                    // 2b. If there are extra parameters at the end, cut them off
                    if (cleaned.contains("&")) {
                        cleaned = cleaned.substring(0, cleaned.indexOf("&"));
                    }

                    // 2c. URL-decode
                    String urlDecoded = URLDecoder.decode(cleaned, StandardCharsets.UTF_8);

                    // 2d. Base64 URL-safe -> standard Base64
                    String base64 = urlDecoded.replace('-', '+').replace('_', '/');

                    // 2e. Pad to multiple of 4
                    int padding = 4 - (base64.length() % 4);
                    // Example: length 10 gives 10 % 4 = 2 and padding 2, so == is appended; length
                    // 12 gives padding 4, which adds nothing.
                    if (padding < 4) {
                        base64 = base64 + "=".repeat(padding);
                    }

                    // 2f. Decode base64
                    byte[] decodedBytes = Base64.getDecoder().decode(base64);
                    return new String(decodedBytes, StandardCharsets.UTF_8);
                } catch (Exception ef) {
                    throw new RuntimeException("Error decoding SAML response: " + ef.getMessage(), ef);
                }
            }
        }


        @Override
        public JsonObject getUserDetails(BAASSecretHandler secret) throws AuthProtocolException {
            SAMLCredentials credentials = (SAMLCredentials) secret;
            String xml = decodeSamlResponse(SAMLResponse);
            log.fine(xml);
            boolean isValid;
            try {
                // Exceptions from validation map to status 500 and a false result to 400, so an
                // unsigned or malformed response and a wrongly signed one are reported
                // differently.
                isValid = validateSignature(xml, credentials.getCertificate());
            } catch (Exception e) {
                log.warning(e.getMessage());
                throw new AuthProtocolException(500, "Signature verification failed for %s".formatted(credentials.getIdpName()), protocol);
            }
            if (!isValid) {
                throw new AuthProtocolException(400, "Invalid signature for SAML response", protocol);
            }

            // Step 2: Parse XML to Document
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true); // Needed for XPath with SAML namespaces
            Document doc;
            try {
                // Reject DOCTYPE declarations to prevent external entity resolution
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder db = dbf.newDocumentBuilder();
                doc = db.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new AuthProtocolException(400, "Error parsing xml to document", protocol);
            }

            // Step 3: Process SAML
            String expectedInResponseTo = sessionMap.get("samlRequestId"); // from the session

            log.fine("saml request id" + expectedInResponseTo);
            String email = null;
            // A missing email and any exception from processSAML both end as status 400 with a
            // generic message; the detail goes only to the fine-level log.
            try {
                email = processSAML(doc, expectedInResponseTo, credentials.getEntityID());
                log.fine("email:" + email);
                if (email == null || email.isEmpty()) {
                    throw new AuthProtocolException(400, "Email not found in SAML response", protocol);
                }
            } catch (Exception e) {
                log.fine("Failed assertion of SAML response: " + e.getMessage());
                throw new AuthProtocolException(400, "Failed assertion of SAML response", protocol);
            }

            // Step 5: Generate user details (first_name, last_name, password, etc.)
            String firstName = "-"; // Placeholder
            String lastName = "-"; // Placeholder
            // The issuer reported is the configured identity-provider name, not the issuer named
            // in the SAML response.
            String iss = credentials.getIdpName();

            // The password comes from BAASAuthProvider.generatePassword on each call, not from the
            // SAML response.
            return Json.createObjectBuilder()
                    .add("first_name", firstName)
                    .add("last_name", lastName)
                    .add("email", email)
                    .add("password", BAASAuthProvider.generatePassword())
                    .add("iss", iss)
                    .build();
        }
    }
}
