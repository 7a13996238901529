/*
 * Turns a server reply to an invitation code into a serializable game description, read from
 * either a property-list dictionary or a JSON object. Both factories first require status_code to
 * equal SUCCESS, ignoring case, and otherwise throw InvalidInvitationCodeException carrying the
 * code. Only the JSON path reads teams; the plist path always leaves teams null.
 */
package com.cynovik.sdk.core.model

import com.cynovik.plist.util.PListDict
import com.cynovik.sdk.core.exception.InvalidInvitationCodeException
import com.cynovik.sdk.core.util.PListUtils
import java.io.Serializable
import org.apache.commons.lang3.StringUtils
import org.json.JSONObject

data class GameInstance(
    val invitationCode: String?,
    val gameId: String?,
    val gameInstanceId: Int,
    val gameRevision: Int,
    val gameStatus: String?,
    val welcomeMessage: String?,
    val isTest: Boolean,
    val teams: List<GameTeam>?
) : Serializable {


    data class GameTeam(
        val id: Int,
        val name: String?
    ) : Serializable

    companion object {
        /**
         * Pins the Java serialization version, so stored instances stay readable while the fields
         * stay compatible.
         */
        private const val serialVersionUID = -5676107061885732738L

        @JvmStatic
        @Throws(InvalidInvitationCodeException::class)
        fun fromPList(invitationCode: String, data: PListDict): GameInstance {
            // A missing status_code yields null, which never matches SUCCESS, so the call throws.
            if (!StringUtils.equalsIgnoreCase("SUCCESS", PListUtils.getStringOrNull(data, "status_code")))
                throw InvalidInvitationCodeException(invitationCode)
            // The instance id and revision are held as strings here. A missing key makes the
            // non-null assertion throw, and non-numeric text makes toInt throw
            // NumberFormatException. Neither case is turned into the invitation exception.
            return GameInstance(
                invitationCode,
                PListUtils.getStringOrNull(data, "game_id"),
                PListUtils.getStringOrNull(data, "game_instance_id")!!.toInt(),
                PListUtils.getStringOrNull(data, "game_revision")!!.toInt(),
                PListUtils.getStringOrNull(data, "game_status"),
                PListUtils.getStringOrNull(data, "welcome_message"),
                PListUtils.getBooleanWithDefault(data, "is_test", false),
                null
            )
        }

        @JvmStatic
        @Throws(InvalidInvitationCodeException::class)
        fun fromJson(invitationCode: String, data: JSONObject): GameInstance {
            // optString returns an empty string for a missing key, so a reply with no status also
            // throws.
            if (!StringUtils.equalsIgnoreCase("SUCCESS", data.optString("status_code")))
                throw InvalidInvitationCodeException(invitationCode)
            // Unlike the plist path, missing numbers become 0 and missing strings become empty
            // rather than null. Teams is null only when there is no teams array.
            return GameInstance(
                invitationCode,
                data.optString("game_id"),
                data.optInt("game_instance_id"),
                data.optInt("game_revision"),
                data.optString("game_status"),
                data.optString("welcome_message"),
                data.optBoolean("is_test", false),
                data.optJSONArray("teams")?.let { array ->
                    val teams = ArrayList<GameTeam>()
                    // A malformed entry stops parsing; teams read so far are kept
                    runCatching {
                        for (index in 0 until array.length()) {
                            val team = array.getJSONObject(index)
                            teams.add(
                                GameTeam(
                                    team.optInt("team_id", 0),
                                    team.optString("name")
                                )
                            )
                        }
                    }
                    teams
                }

            )
        }
    }
}
