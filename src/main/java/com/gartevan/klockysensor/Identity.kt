package com.gartevan.klockysensor

/** The pair every key and ownership decision is scoped to. */
data class Identity(val employeeUu: String, val installationId: String)
