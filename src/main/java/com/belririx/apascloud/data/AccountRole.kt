/*
 * Fixed set of roles an Account can hold.
 */
package com.belririx.apascloud.data

enum class AccountRole { OWNER, FIELD_WORKER, ELECTRICIAN, TECHNICIAN, DATA_ADMIN, IOT_ADMIN, ADMIN }
