/*
 * Gives the SSO login manager an app ID and API key for each of the prod, preprod and recette
 * environments; each getter builds a new EPOvkApi on every read.
 */
package com.lorvivik.connexoon_access.manager

import com.modulotech.epos.models.EPOvkApi
import com.lorvivik.connexoon.sso.SSOLoginManager

object SSOManagerHelper : SSOLoginManager.SSOApiKeyDelegate {
    override val prodApiKey: EPOvkApi
        get() = EPOvkApi(
            "YOUR_APP_ID",
            "YOUR_PROD_API_KEY"
        )
    override val preprodApiKey: EPOvkApi
        get() = EPOvkApi(
            "YOUR_APP_ID",
            "YOUR_PREPROD_API_KEY"
        )
    override val recetteApiKey: EPOvkApi
        get() = EPOvkApi(
            "YOUR_APP_ID",
            "YOUR_RECETTE_API_KEY"
        )
}
