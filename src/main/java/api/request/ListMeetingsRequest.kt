/*
 * List action carrying one filter string, built from criteria by one constructor or supplied
 * verbatim by the other.
 */
package api.request

import app.meeting.list.ListType
import com.google.gson.annotations.SerializedName

class ListMeetingsRequest() : ApiRequest("list") {

    /**
     * Both secondary constructors set this; after the no-arg primary alone it stays uninitialized
     * and reading it throws.
     */
    @SerializedName("filter")
    lateinit var filter: String

    // Builds a query-string style filter from the optional criteria
    constructor(listType: ListType, email: String? = null, tenantId: String? = null, dateFrom: String? = null, dateTo: String? = null, pSize: String? = null) : this() {
        val filter = StringBuilder()

        // The ordinal is shifted by one, so the first ListType gives list_type=1; with email x the
        // result is list_type=1&email=x.
        filter.append("list_type=${listType.ordinal + 1}")

        if (email != null) {
            filter.append("&email=$email")
        }

        if (tenantId != null) {
            filter.append("&tenant_id=$tenantId")
        }

        if (dateFrom != null) {
            filter.append("&date_from=$dateFrom")
        }

        if (dateTo != null) {
            filter.append("&date_to=$dateTo")
        }

        if (pSize != null) {
            filter.append("&p_size=$pSize")
        }

        this.filter = filter.toString()
    }

    /**
     * Stores filterValue as is, so no list_type prefix is added.
     */
    constructor(filterValue: String) : this() {
        filter = filterValue
    }
}
