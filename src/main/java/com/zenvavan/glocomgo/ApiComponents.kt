/*
 * Builds a DevOptionsClient from the held Profile, PwService and DebugLogAppender the first time
 * apiClient is read, and exposes it only as a DevOptionsRepository.
 */
package com.zenvavan.glocomgo

import app.devoptions.DevOptionsClient
import devoptions.DevOptionsRepository
import app.util.DebugLogAppender
import com.zenvavan.glocomgo.pw.PwService
import com.zenvavan.glocomgo.pw.model.Profile

class ApiComponents(
    private val profile: Profile,
    private val pwService: PwService,
    private val debugLogAppender: DebugLogAppender
)  {

    val apiClient: DevOptionsRepository by lazy { DevOptionsClient(profile, pwService, debugLogAppender) }

}
