package app.renlevia

import app.meeting.model.Did
import com.google.gson.reflect.TypeToken

/**
 * Type token for converting json to a list of meeting dial-in numbers (DIDs).
 */
class ListTypeToken : TypeToken<List<Did>>()
