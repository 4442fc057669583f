/*
 * Checks that AuthenticationEventListener turns Spring Security success, bad-credentials and
 * logout events into LoginEvent, UnsuccessfulLoginEvent and LogoutEvent on the event bus behind
 * EventBusHolder. The test instance subscribes itself and records each event as text with its
 * username. It then compares the recorded list after the context closes.
 */
package com.torrotro.deployit.audit;

import com.google.common.eventbus.Subscribe;
import com.torrotro.deployit.engine.spi.event.LoginEvent;
import com.torrotro.deployit.engine.spi.event.LogoutEvent;
import com.torrotro.deployit.engine.spi.event.UnsuccessfulLoginEvent;
import com.torrotro.deployit.event.EventBusHolder;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.authentication.event.LogoutSuccessEvent;

import static org.junit.jupiter.api.Assertions.*;

class AuthenticationEventListenerTest {

    private final List<String> received = new ArrayList<>();

    @Subscribe
    public void onLogin(LoginEvent event) {
        received.add("login " + event.getUsername());
    }

    @Subscribe
    public void onFailedLogin(UnsuccessfulLoginEvent event) {
        received.add("failed " + event.getUsername());
    }

    @Subscribe
    public void onLogout(LogoutEvent event) {
        received.add("logout " + event.getUsername());
    }

    @Test
    void springSecurityEventsArePublishedAsAuditEvents() {
        // The test instance is registered before the context is built, so that no event published
        // in it is missed.
        EventBusHolder.register(this);
        // The context holds just the listener class and is closed by try-with-resources before the
        // assertion.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AuthenticationEventListener.class)) {
            context.publishEvent(new AuthenticationSuccessEvent(new UsernamePasswordAuthenticationToken("alice", "pw")));
            context.publishEvent(new AuthenticationFailureBadCredentialsEvent(
                    new UsernamePasswordAuthenticationToken("mallory", "bad"), new BadCredentialsException("bad")));
            context.publishEvent(new LogoutSuccessEvent(new UsernamePasswordAuthenticationToken("alice", "pw")));
            // A success event with an empty username yields no audit event, as the expected list
            // shows.
            context.publishEvent(new AuthenticationSuccessEvent(new UsernamePasswordAuthenticationToken("", "pw")));
        }
        assertEquals(List.of("login alice", "failed mallory", "logout alice"), received);
    }
}
