/*
 * Holds one region's challenge state: finished flag, counts, score and optional status text.
 */
package com.cynovik.museum

import com.cynovik.sdk.core.model.indoor.IndoorRegion

data class NewChallengeStatus(
    val region: IndoorRegion,
    val gameFinished: Boolean,
    val number: Int,
    val unfinished: Int,
    val score: Int,
    val statusString: String?
)
