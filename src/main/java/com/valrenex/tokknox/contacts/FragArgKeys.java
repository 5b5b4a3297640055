package com.valrenex.tokknox.contacts;

/**
 * List of fragment argument keys used by Contacts module.
 */
public class FragArgKeys {
    /** The key for retrieving the Group object from the fragment arguments. */
    public static final String GROUP ="FragArgKeys.theGroup";

    /** Should contact list be filtered to show only contacts that are registered on TOKKNOX. */
    public static final String CONTACT_LIST_ONLY_REGISTERED_USERS = "FragArgKeys.ContactListOnlyRegisteredUsers";
    /** Should contact details page options have Message option hidden? */
    public static final String CONTACT_INFO_HIDE_MESSAGE_OPTION = "FragArgKeys.hideMsgOption";
    /** Should this contacts list be excluding myself from the list? */
    public static final String CONTACT_LIST_EXCLUDE_MYSELF = "FragArgKeys.ContactListExcludeMyself";
    /** Should contact list show groups? */
    public static final String CONTACT_LIST_SHOW_GROUPS = "FragArgKeys.ContactListShowGroups";
    /** List of selected contacts for the contact list. */
    public static final String CONTACT_LIST_SELECTED_CONTACTS = "FragArgKeys.ContactListSelectedContacts";
    /** Should contact selection be enabled on the contact list? */
    public static final String CONTACT_LIST_ENABLE_SELECTION = "FragArgKeys.ContactListEnableSelection";

}
