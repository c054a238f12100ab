/* Stand-in for the shared base library's SSOLoginManager: holds the app's key delegate and gives the key of an environment. */
package com.lorvivik.connexoon.sso

import com.modulotech.epos.models.EPOvkApi

object SSOLoginManager {

    const val PROD = "prod"
    const val PREPROD = "preprod"
    const val RECETTE = "recette"

    interface SSOApiKeyDelegate {
        val prodApiKey: EPOvkApi
        val preprodApiKey: EPOvkApi
        val recetteApiKey: EPOvkApi
    }

    @JvmStatic
    var delegate: SSOApiKeyDelegate? = null

    /** The key for "prod", "preprod" or "recette"; null without a delegate or for another name. */
    @JvmStatic
    fun apiKeyFor(server: String?): EPOvkApi? {
        val keys = delegate ?: return null
        return when (server) {
            PROD -> keys.prodApiKey
            PREPROD -> keys.preprodApiKey
            RECETTE -> keys.recetteApiKey
            else -> null
        }
    }
}
