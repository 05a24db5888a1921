/*
 * Plain enum with no attached values; callers compare the constants directly.
 */
package solredor.MobileVoip.enums;

/**
 * What a fragment shows as the body of a tab page.
 */
public enum BodyFragmentType {
    Unknown,
    Contacts,
    History,
    Message
}
