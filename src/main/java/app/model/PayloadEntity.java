package app.model;

import vh.l_2;
import wh.c_2;

/**
 * Base for the entity types; the subclasses add no fields of their own.
 */
public class PayloadEntity {

    @c_2("id")
    private String id;

    @c_2("payload")
    private l_2 payload;

    public final String getId() {
        return id;
    }
}
