/*
 * Media record type reusing PayloadEntity's Gson-mapped id and payload fields.
 */
package app.model;

public final class MediaEntity extends PayloadEntity {}
