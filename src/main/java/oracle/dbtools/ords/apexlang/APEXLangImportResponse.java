package oracle.dbtools.ords.apexlang;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangWarning;

/**
 * The response to an APEXLang import request.
 * <BR>
 * Holds the imported app, the errors and the warnings of the import.
 * <BR>
 *
 */
public class APEXLangImportResponse {

    /**
     * Contains data about the imported app.
     * </p>
     */
    private App app;

    /**
     * Contains information about errors encountered during the import.
     * </p> 
     */
    private Errors errors;
    
    /**
     * Non-fatal APEXLang translation warnings.
     * </p>
     */
    private APEXLangWarning[] warnings  = new APEXLangWarning[0];
    
    
    /**
     * errors starts as an empty Errors and warnings as an empty array, so neither is null unless
     * set to null. app stays null until setApp is called.
     */
    public APEXLangImportResponse() {
        
        this.errors = new Errors();

    }

    public App getApp() {
        return this.app;
    }
    public void setApp(App app) {
        this.app = app;
    }

    public Errors getErrors() {
        return this.errors;
    }
    public void setErrors(Errors errors) {
        this.errors = errors;
    }

    /**
     * Returns the internal array itself, so changes made by the caller show up in this response.
     */
    public APEXLangWarning[] getWarnings() {
        return this.warnings;
    }
    /**
     * Replaces the empty default; passing null is accepted and is then returned by getWarnings.
     */
    public void setWarnings(APEXLangWarning[] warnings) {
        this.warnings = warnings;
    }

    /**
     * 
     * Describes an newly created app on the APEX platform.
     *
     */
    public static class App {
        
        BigDecimal id;
        
        /**
         * The only constructor requires the id; there is no no-argument form.
         */
        public App(BigDecimal id) {
            this.id = id;
        }
        
        public BigDecimal getId() {
            return this.id;
        }
        
        
        public void setId(BigDecimal id) {
            this.id = id;
        }

    }
    
    /**
     * 
     * Describes errors that occured during the import.
     *
     */
    public static class Errors {

        /**
         * Contains APEX application compilation errors associated with the import request.
         * </p>
         */
        @JsonProperty("compilation")
        private APEXLangSyntaxError[] compilationErrors;

        /**
         * Contains PL/SQL code errors associated with the import request.
         * </p>
         */
        @JsonProperty("plsql")
        private APEXLangSyntaxError plsqlError;

        /**
         * Serialized as "compilation" (never null by default) and "plsql" (null when there is no
         * PL/SQL error).
         */
        public Errors() {
            this.compilationErrors = new APEXLangSyntaxError[0];
            this.plsqlError = null;
        }

        /**
         * Stores the array as given, so null or the caller's own array is kept.
         */
        public Errors(APEXLangSyntaxError[] errors) {
            this.compilationErrors = errors;
            this.plsqlError = null;
        }

        /**
         * Each single-argument constructor leaves the other kind of error empty, so one response
         * reports either compilation errors or one PL/SQL error unless the setters are used.
         */
        public Errors(APEXLangSyntaxError error) {
            this.plsqlError = error;
            this.compilationErrors = new APEXLangSyntaxError[0];
        }

        /**
         * Returns compilationErrors.
         * @return compilationErrors.
         */
        public APEXLangSyntaxError[] getCompilationErrors() {
            return this.compilationErrors;
        }

        /**
         * Sets compilation errors.
         * @param compilationErrors errors.
         */
        public void setCompilationErrors(APEXLangSyntaxError[] compilationErrors) {
            this.compilationErrors = compilationErrors;
        }

        /**
         * Returns PL/SQL error.
         * @return errors.
         */
        public APEXLangSyntaxError getPlsqlError() {
            return this.plsqlError;
        }

        /**
         * Sets PL/SQL error.
         * @param plsqlError error.
         */
        public void setPlsqlError(APEXLangSyntaxError plsqlError) {
            this.plsqlError = plsqlError;
        }

    }
    

}
