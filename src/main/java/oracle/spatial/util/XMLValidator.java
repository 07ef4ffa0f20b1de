package oracle.spatial.util;

import java.net.URL;

import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLParseException;

public class XMLValidator {

   /**
    Processes the files (schema and XML).
   */
   public static void process(String xmlString, String schemaString) 
         throws Exception {

      XSDBuilder builder = new XSDBuilder();
      // The URL is built outside the try, so a path that cannot become a URL ends the process in
      // createURL instead of being printed and rethrown below.
      URL xsdURL = createURL(schemaString);

      Object schema;
      try {
         schema = builder.build(xsdURL);
      } catch (Exception ee) {
         System.out.println("XSDBuilder Exception: " + ee.getMessage());
         throw (ee);
      }
      processValidateXML(xmlString, schema);
   }

   /**
     Validates the XML file for conformance and checks if
    the XML file conforms to the Schema file.
   */
   public static void processValidateXML(String xmlString, Object schema) 
         throws Exception {
     DOMParser parser = new DOMParser();
     URL xmlURL = createURL(xmlString);

      // Set the schema as the one to validate against
      parser.setXMLSchema(schema);  
      
      // Set the validation mode.
      parser.setValidationMode(DOMParser.SCHEMA_VALIDATION);
      
      // Do not expand entity references
      parser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", false);

      // set entity expansion limit
      parser.setAttribute("oracle.xdkjava.security.entityExpansionDepth", 1);
      
      // Preserve whitespace
      parser.setPreserveWhitespace(true);
      
      // Set the error stream
      parser.setErrorStream(System.out);
      
      try {
          parser.parse(xmlURL);
      }
      catch (XMLParseException xmlpe) {
          // The parser has written the error to the error stream, System.out.
          throw xmlpe;
      }
      catch (Exception xe) {
          System.out.println("");
          System.out.println("NonParserException: " + xe.getMessage());
          throw xe;
      }

   }

   static URL createURL(String filename) {
      URL url = null;
      try {
         url = new java.net.URL(filename);
      } catch (java.net.MalformedURLException ex) {
         java.io.File f = new java.io.File(filename);
         try {
            String path = f.getAbsolutePath();
                // change separator to '/'
                String fs = System.getProperty("file.separator");
                if (fs.length() == 1) {
                    char sep = fs.charAt(0);
                    if (sep != '/')
                        path = path.replace(sep, '/');
                    if (path.charAt(0) != '/')
                        path = '/' + path;
                    }
                    path = "file://" + path;
                    url = new java.net.URL(path);
                }
                catch (java.net.MalformedURLException e) {
                    System.out.println("Cannot create url for: " + filename);
                    // This exits the JVM, so this method never returns null to its callers.
                    System.exit(1);
                }
            }
            return url;
    }

    /**
      Validates the XML file (argv[0]) against the schema file (argv[1]), each a path or a URL.
      Exits with status 1 when they are not given, or the file is not valid.
    */
    public static void main(String[] argv) throws Exception {
        if (argv.length != 2) {
            System.out.println("Usage: java oracle.spatial.util.XMLValidator <XML file or URL> <XML Schema file or URL>");
            System.exit(1);
        }
        try {
            process(argv[0], argv[1]);
        } catch (Exception e) {
            // process has printed the error.
            System.exit(1);
        }
        System.out.println(argv[0] + " is valid against " + argv[1]);
    }

}
