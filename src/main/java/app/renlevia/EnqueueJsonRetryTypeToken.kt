/*
 * A named TypeToken subclass that captures JsonElement for Gson deserialization.
 */
package app.renlevia

import com.google.gson.reflect.TypeToken
import com.google.gson.JsonElement

private class EnqueueJsonRetryTypeToken : TypeToken<JsonElement>()
