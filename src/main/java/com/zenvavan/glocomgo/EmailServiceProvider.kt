/*
 * Supplies a SendEmailRepository over the given utilities, created once on first access and then
 * reused.
 */
package com.zenvavan.glocomgo

import app.mail.SendEmailUtils
import app.sendemail.SendEmailRepository
import app.sendemail.SendEmailRepositoryImpl

class EmailServiceProvider(
    private val sendEmailUtils: SendEmailUtils
) {
    val emailService: SendEmailRepository by lazy {
        SendEmailRepositoryImpl(sendEmailUtils)
    }
}
