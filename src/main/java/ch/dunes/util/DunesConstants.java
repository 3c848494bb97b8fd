/*
 * Gathers shared constants in one abstract class: type-name strings for stored objects, two script
 * module type codes, database type names, license entry keys and a few fixed names and values.
 * Every field is public static final with a constant initializer, so the compiler inlines its
 * value into code that reads it, and a changed value only reaches classes recompiled against it.
 * Being abstract, the class cannot be instantiated directly, though it can still be subclassed.
 */
package ch.dunes.util;

/**
 * class that contains the names of compound types
 */
abstract public class DunesConstants {
    /**
     * Script module type codes: 0 for user modules and 1 for system modules, so the two values
     * must stay distinct.
     */
    public final static int SCRIPTMODULE_TYPE_USER = 0;

    public final static int SCRIPTMODULE_TYPE_SYSTEM = 1;

    /**
     * Each DUNESOBJECTNAME value is a literal type name; several types are paired with a separate
     * Content name, such as Workflow and WorkflowContent.
     */
    public final static String DUNESOBJECTNAME_SERVER = "VSOServer";

    public final static String DUNESOBJECTNAME_POLICY = "Policy";

    public final static String DUNESOBJECTNAME_POLICYTEMPLATE = "PolicyTemplate";

    public final static String DUNESOBJECTNAME_POLICYCONTENT = "PolicyContent";

    public final static String DUNESOBJECTNAME_SCRIPTMODULE = "ScriptModule";

    public final static String DUNESOBJECTNAME_SCRIPTMODULECONTENT = "ScriptModuleContent";

    public final static String DUNESOBJECTNAME_POLICYTEMPLATECATEGORY = "PolicyTemplateCategory";

    public final static String DUNESOBJECTNAME_SCRIPTMODULECATEGORY = "ScriptModuleCategory";

    public final static String DUNESOBJECTNAME_WORKFLOW = "Workflow";

    public final static String DUNESOBJECTNAME_WORKFLOWCONTENT = "WorkflowContent";

    public final static String DUNESOBJECTNAME_WORKFLOW_INPUT_FORM = "WorkflowInputForm";

    public final static String DUNESOBJECTNAME_WORKFLOWTOKEN = "WorkflowToken";

    public final static String DUNESOBJECTNAME_WORKFLOWTOKENCONTENT = "WorkflowTokenContent";

    public final static String DUNESOBJECTNAME_WORKFLOWCATEGORY = "WorkflowCategory";

    public final static String DUNESOBJECTNAME_CONFIGCATEGORY = "ConfigCategory";

    public final static String DUNESOBJECTNAME_CONFIGITEM = "ConfigItem";

    public final static String DUNESOBJECTNAME_TASK = "Task";

    public final static String DUNESOBJECTNAME_ACCESSRIGHTS = "AccessRights";

    /**
     * Only the WebView name is deprecated; WEBVIEWCONTENT below is not marked deprecated.
     */
    @Deprecated
    public final static String DUNESOBJECTNAME_WEBVIEW = "WebView";

    public final static String DUNESOBJECTNAME_WEBVIEWCONTENT = "WebViewContent";

    public final static String DUNESOBJECTNAME_SUBWORKFLOWTOKEN = "SubWorkflowToken";

    public final static String DUNESOBJECTNAME_SUBWORKFLOWTOKENCONTENT ="SubWorkflowTokenContent";

    public final static String DUNESOBJECTNAME_PACKAGE ="Package";

    public final static String DUNESOBJECTNAME_PACKAGECONTENT ="PackageContent";

    public final static String DUNESOBJECTNAME_WORKFLOWINPUT ="WorkflowInput";

    public final static String DUNESOBJECTNAME_WORKFLOWINPUTCONTENT ="WorkflowInputContent";

    public final static String DUNESOBJECTNAME_VERSIONHISTORY ="VersionHistory";

    public final static String DUNESOBJECTNAME_CONTENTSIGNATURE ="ContentSignature";

    public final static String DUNESOBJECTNAME_CUSTOMPROPERTY = "CustomProperty";

    public final static String DUNESOBJECTNAME_CONFIGELEMENT = "ConfigurationElement";

    public final static String DUNESOBJECTNAME_CONFIGELEMENTCONTENT = "ConfigurationElementContent";

    public final static String DUNESOBJECTNAME_CONFIGELEMENTCATEGORY = "ConfigurationElementCategory";

    public final static String DUNESOBJECTNAME_RESOURCEELEMENT = "ResourceElement";

    public final static String DUNESOBJECTNAME_RESOURCEELEMENTCONTENT = "ResourceElementContent";

    public final static String DUNESOBJECTNAME_RESOURCEELEMENTCATEGORY = "ResourceElementCategory";

    public final static String DUNESOBJECTNAME_AUTHORIZATIONELEMENT = "AuthorizationElement";

    public final static String DUNESOBJECTNAME_AUTHORIZATIONGROUP = "AuthorizationGroup";

    public final static String DUNESOBJECTNAME_AUTHORIZATIONREFERENCE = "AuthorizationReference";

    public final static String DUNESOBJECTNAME_LOGEVENT = "LogEvent";

    public final static String DUNESOBJECTNAME_CLUSTERMEMBER = "ClusterMember";

    public final static String DUNESOBJECTNAME_CLUSTERAUDITLOG = "ClusterAuditLog";

    /**
    *id to Href link element name
     */
    public final static String O11N_LINK = "IdToPathLink";
        
    // Constants for the database type names
    public static final String DATABASE_TYPE_NONE = "none";	
    /**
     * Lower-case database type names, next to DATABASE_TYPE_NONE above for the case of no
     * database.
     */
    public static final String DATABASE_TYPE_ORACLE = "oracle";
    public static final String DATABASE_TYPE_SQLSERVER = "sqlserver";

    // Constants for LicenseProvider
    public final static String LIC_TARGET_SERVER = "VMO server";
    /**
     * Validity start date, duration and end date are three separate entry keys.
     */
    public final static String LIC_ENTRY_VALIDITYSTARTDATE = "validityStartDate";
    public final static String LIC_ENTRY_VALIDITYDURATION = "validityDuration";
    public final static String LIC_ENTRY_VALIDITYENDDATE = "validityEndDate";
    public final static String LIC_ENTRY_MAXCPUS = "maxCpus";
    public final static String LIC_ENTRY_VERSION = "version";
    public final static String LIC_ENTRY_SERVERTYPE = "type";
    public final static String LIC_NEW_TARGET_SERVER = "vRealize Orchestrator Server";

    /**
     * An int rather than a string, so it is compared numerically.
     */
    public final static int VSO_CURRENT_VERSION = 3;
    /**
     * Includes the leading dot, so appending it to a base name such as "module" gives
     * "module.dar".
     */
    public final static String MODULE_EXT = ".dar";
    /**
     * The display name and user name differ only in case, "Internal" versus "internal", so code
     * must pick the one matching what it compares.
     */
    public final static String INTERNALVSOUSER_DISPLAYNAME = "Internal";
    public final static String INTERNALVSOUSER_USERNAME = "internal";
    public final static String SCRIPT_RETURN_VALUE_NAME = "_retVal";
    
    // Name of the workflow exception binding
    public final static String WORKFLOW_EXCEPTION_BINDING_NAME = "Exception binding";

}
