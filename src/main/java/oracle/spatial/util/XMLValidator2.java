package oracle.spatial.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.jdbc.OracleClob;
import oracle.sql.CLOB;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDException;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLParseException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
* This class validates XML against a Schema.  It takes advantage of an entity
* resolver, that loads schemas from a database upon request.
*/
public class XMLValidator2 {
   protected EntityResolver resolver;
   /**
    * Each entry is a DOMParser already set up with the schema at that location, so each schema is
    * built only once.
    */
   protected HashMap cache = new HashMap();    // keyed by schema location
   /**
    * One buffer is shared by every cached parser. It is cleared before each parse, so getErrors
    * reports only the most recent validation.
    */
   protected ByteArrayOutputStream errors;
   
   /**
   * Constructor for initializing the required schema access vehicles
   * @param conn       - a database connection
   */
   public XMLValidator2(Connection conn) {
      resolver = new SchemaEntityResolver(conn);
      errors = new ByteArrayOutputStream();
   }

   /**
   * Returns the errors that occur during validation as a string.
   */
   public String getErrors() {
      return errors.toString();
   }

   /**
   * Validates XML, stored as a CLOB, against a Schema.
   * @param clob       - XML data, to be validated
   * @param schemaLocation  - location of the schema
   * @return           - 1 for successful validation, 0 for not
   */
   public int isSchemaValid (CLOB clob, String schemaLocation) {
      // Any exception yields 0, including database or I/O failures while reading the CLOB or the
      // schema, so 0 does not prove the XML is invalid.
      try {
         schemaValidate(clob, schemaLocation);
         return 1;
      }
      catch (Exception e) {
         return 0;
      }
   }

   /**
   * Validates XML, available as an OracleClob, against a Schema.
   * @param clob       - XML data, to be validated
   * @param schemaLocation  - location of the schema
   * @return           - 1 for successful validation, 0 for not
   */
   public int isSchemaValid (OracleClob clob, String schemaLocation) {
      try {
         schemaValidate(clob, schemaLocation);
         return 1;
      }
      catch (Exception e) {
         return 0;
      }
   }
  
   /**
   * Tries to validate the XML (contained in the CLOB) against the 
   * supplied schema.  XML exceptions are thrown if the XML is not valid.
   * @param clob       - XML data, to be validated
   * @param schemaLocation  - location of the schema
   */
   public void schemaValidate (CLOB clob, String schemaLocation) 
      throws XMLParseException, SAXException, IOException, XSDException, 
             SQLException, Exception {

      // A parser is cached only after its schema builds, so a failed build is retried on the next
      // call for that location.
      DOMParser parser = (DOMParser)cache.get(schemaLocation);
      XMLSchema schema = null;
      InputSource schemaSource = null;

      // Load the schema and create a parser, if this is the first time
      if (parser == null) {
         // Parse the schema and set up a parser for it
         XSDBuilder builder = new XSDBuilder();
         // The builder uses the same resolver, so schemas referenced from the top-level schema are
         // loaded through it as well.
         builder.setEntityResolver(resolver);

         try {   
            // The schema location serves as the system id; no public id is passed.
            schemaSource = resolver.resolveEntity(null, schemaLocation);
            
            schema = builder.build(schemaSource);
         }
         catch (Exception e) {
            System.out.println("XSDBuilder Exception: " + e.getMessage());
             throw e;
         }

         // Create the parser, set the validation to use schemas and then set 
         // the actual schema.
         parser = new DOMParser();
         parser.setXMLSchema(schema);  
         parser.setValidationMode(DOMParser.SCHEMA_VALIDATION);
         parser.setErrorStream(errors);

         // Do not expand entity references
         parser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", 
                             false);

         // set entity expansion limit
         parser.setAttribute("oracle.xdkjava.security.entityExpansionDepth", 
                             1);

         // add the parser to the cache
         cache.put(schemaLocation, parser);
      }
    
      errors.reset();
      // Resetting before the parse also clears state left by an earlier parse that threw, since
      // the reset at the end runs only on success.
      parser.reset();
      Reader reader = null;
      try {
         reader = clob.getCharacterStream();
         parser.parse(new InputSource(reader));
      }
      catch (XMLParseException xpe) {
          xpe.printStackTrace();
          System.out.println("ParserException: " + xpe.getMessage());
          throw xpe;
      }
      catch (Exception xe) {
          xe.printStackTrace();
          System.out.println("");
          System.out.println("NonParserException: " + xe.getMessage());
          throw xe;
      }
      finally {
          if (reader != null) reader.close();
      }
      parser.reset();
   }

   /**
   * Tries to validate the XML (contained in the OracleClob) against the 
   * supplied schema.  XML exceptions are thrown if the XML is not valid.
   * @param clob       - XML data, to be validated
   * @param schemaLocation  - location of the schema
   */
   public void schemaValidate (OracleClob clob, String schemaLocation) 
      throws XMLParseException, SAXException, IOException, XSDException, 
             SQLException, Exception {

      // These are the same steps as the CLOB overload. Both overloads share the cache, so a parser
      // built by either one is reused by the other, and their setup must stay identical.
      DOMParser parser = (DOMParser)cache.get(schemaLocation);
      XMLSchema schema = null;
      InputSource schemaSource = null;

      // Load the schema and create a parser, if this is the first time
      if (parser == null) {
         // Parse the schema and set up a parser for it
         XSDBuilder builder = new XSDBuilder();
         builder.setEntityResolver(resolver);

         try {   
            schemaSource = resolver.resolveEntity(null, schemaLocation);
            
            schema = builder.build(schemaSource);
         }
         catch (Exception e) {
            System.out.println("XSDBuilder Exception: " + e.getMessage());
             throw e;
         }

         // Create the parser, set the validation to use schemas and then set 
         // the actual schema.
         parser = new DOMParser();
         parser.setXMLSchema(schema);  
         parser.setValidationMode(DOMParser.SCHEMA_VALIDATION);
         parser.setErrorStream(errors);

         // Do not expand entity references
         parser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", 
                             false);

         // set entity expansion limit
         parser.setAttribute("oracle.xdkjava.security.entityExpansionDepth", 
                             1);

         // add the parser to the cache
         cache.put(schemaLocation, parser);
      }
    
      errors.reset();
      parser.reset();
      Reader reader = null;
      try {
         reader = clob.getCharacterStream();
         parser.parse(new InputSource(reader));
      }
      catch (XMLParseException xpe) {
          xpe.printStackTrace();
          System.out.println("ParserException: " + xpe.getMessage());
          throw xpe;
      }
      catch (Exception xe) {
          xe.printStackTrace();
          System.out.println("");
          System.out.println("NonParserException: " + xe.getMessage());
          throw xe;
      }
      finally {
          if (reader != null) reader.close();
      }
      parser.reset();
   }
}
