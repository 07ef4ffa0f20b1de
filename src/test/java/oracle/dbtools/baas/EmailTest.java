package oracle.dbtools.baas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static oracle.dbtools.entrypoint.TestServer.send;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The mailed links: sendemail mails a link with a one-time code (the database stand-in records the
 * mail); verifycode and the reset-password page and POST take the code.
 */
class EmailTest extends BaasServer {

    @Test
    void mailedCodesVerifyAndResetOnce() throws Exception {
        send("POST", base + "/srp/useradd", "{\"n\":\"7\",\"g\":\"2\",\"k\":\"3\",\"first_name\":\"A\",\"last_name\":\"B\",\"email\":\"mail@example.com\",\"v\":\"1\",\"s\":\"1\"}");
        // An address without @ and an unknown request type both give 400. A well-formed address
        // that belongs to no user gives 500.
        assertEquals(400, send("GET", base + "/sendemail?email=mail&requesttype=verifyemail", null).statusCode());
        assertEquals(400, send("GET", base + "/sendemail?email=mail%40example.com&requesttype=other", null).statusCode());
        assertEquals(500, send("GET", base + "/sendemail?email=nobody%40example.com&requesttype=verifyemail", null).statusCode());

        // The verify link succeeds once with the verified JSON, and a second GET of the same link
        // gives 400.
        String verify = mailedLink("verifyemail");
        assertEquals("{\"email\":\"mail@example.com\",\"verified\":true}", send("GET", verify, null).body());
        assertEquals(400, send("GET", verify, null).statusCode());

        // The reset page holds two const url = '...'; assignments in order: first the verify URL
        // that carries the code, then the reset endpoint.
        String page = send("GET", mailedLink("resetpwd"), null).body();
        Matcher urls = Pattern.compile("const url = '([^']*)';").matcher(page);
        assertTrue(urls.find());
        String verifyUrl = urls.group(1);
        assertTrue(urls.find());
        String resetUrl = urls.group(1);
        // The regex cuts the code out of the verify URL's query. For ...?code=abc&x=1 the capture
        // is abc, which is then sent with the new password as JSON.
        String reset = "{\"code\":\"" + verifyUrl.replaceAll(".*code=([^&]*).*", "$1") + "\",\"password\":\"p\"}";
        // The code is checked through the verify URL and then spent by the reset POST. Sending the
        // same body again gives 400.
        assertEquals(200, send("GET", verifyUrl, null).statusCode());
        assertEquals("{\"success\":true}", send("POST", resetUrl, reset).body());
        assertEquals(400, send("POST", resetUrl, reset).statusCode());
    }

    /** Asks for a mail of the request type and returns the link in the mail the stand-in recorded. */
    private static String mailedLink(String requestType) throws Exception {
        // Fails unless the server answers exactly the text successfully sent.
        HttpResponse<String> sent = send("GET", base + "/sendemail?email=mail%40example.com&requesttype=" + requestType, null);
        assertEquals("successfully sent", sent.body());
        // Ordering by ID descending picks the latest mail to this address, because the verifyemail
        // and resetpwd mails both go to it.
        try (Connection db = DriverManager.getConnection("jdbc:standin:baas");
             ResultSet mail = db.createStatement().executeQuery("select HTML from OBAAS_MAIL where EMAIL_TO = 'mail@example.com' order by ID desc")) {
            assertTrue(mail.next());
            Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(mail.getString(1));
            assertTrue(link.find());
            // The href is HTML-escaped in the stored mail, so &amp; must become & again to give a
            // usable query string.
            return link.group(1).replace("&amp;", "&");
        }
    }
}
