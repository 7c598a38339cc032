package app.renlevia

import model.Meeting
import com.google.gson.reflect.TypeToken

/**
 * Type token for converting json to a list of meeting objects.
 */
class ListTypeToken : TypeToken<List<Meeting>>()
