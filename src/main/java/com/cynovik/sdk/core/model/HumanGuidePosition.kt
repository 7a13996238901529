/*
 * Holds one guide's identity, category, map coordinates and whether they are sharing their
 * location.
 */
package com.cynovik.sdk.core.model

data class HumanGuidePosition(  val userId: Int,
                                val name: String,
                                val subtitle: String?,
                                val categoryId: Int,
                                val latitude: Double,
                                val longitude: Double,
                                val isSharing: Boolean)
