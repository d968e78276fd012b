package com.dalteria.core.dto.registration;

/**
 * Response of POST tw-users. Same envelope as RegistrationResponse, so the service can hand it to
 * the registration flow as one.
 */
public class TwRegistrationResponse extends RegistrationResponse {
}
