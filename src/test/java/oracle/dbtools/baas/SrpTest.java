package oracle.dbtools.baas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static oracle.dbtools.entrypoint.TestServer.send;

import java.math.BigInteger;

import jakarta.json.JsonObject;

import org.junit.jupiter.api.Test;

/**
 * The SRP endpoints: a user added with its key is found by getsharedkey, an unknown email gets a
 * vetted group; srp/resetpwd needs a code given out for the user.
 */
class SrpTest extends BaasServer {

    @Test
    void addedUserKeepsItsKey() throws Exception {
        String user = "{\"n\":\"7\",\"g\":\"2\",\"k\":\"3\",\"first_name\":\"A\",\"last_name\":\"B\",\"email\":\"srp@example.com\",\"v\":\"11\",\"s\":\"5\"}";

        assertEquals(200, send("POST", base + "/srp/useradd", user).statusCode());
        assertEquals(409, send("POST", base + "/srp/useradd", user).statusCode());
        assertEquals(400, send("POST", base + "/srp/useradd", "{\"n\":\"7\"}").statusCode());
        assertEquals("{\"N\":\"7\",\"K\":\"3\",\"G\":\"2\"}", send("GET", base + "/srp/getsharedkey?email=srp%40example.com", null).body());
        JsonObject unknown = json(send("GET", base + "/srp/getsharedkey?email=nobody%40example.com", null).body());
        assertEquals("2", unknown.getString("G"));
        assertTrue(new BigInteger(unknown.getString("N")).isProbablePrime(64));
        assertEquals(400, send("POST", base + "/srp/resetpwd", "{\"email\":\"srp@example.com\",\"code\":\"x\",\"V\":\"12\",\"salt\":\"6\"}").statusCode());
    }
}
