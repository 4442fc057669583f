/*
 * Turns Spring Security authentication events into the application's own audit events. Spring
 * hands every AbstractAuthenticationEvent to the one callback, which picks by concrete class: a
 * bad-credentials failure, a successful login or a successful logout each publishes a matching
 * event through EventBusHolder, carrying the user name.
 */
package com.torrotro.deployit.audit;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.engine.spi.event.LoginEvent;
import com.torrotro.deployit.engine.spi.event.LogoutEvent;
import com.torrotro.deployit.engine.spi.event.UnsuccessfulLoginEvent;
import com.torrotro.deployit.event.EventBusHolder;

import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.AbstractAuthenticationEvent;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.authentication.event.LogoutSuccessEvent;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationEventListener implements ApplicationListener<AbstractAuthenticationEvent> {

    @Override
    public void onApplicationEvent(final AbstractAuthenticationEvent event) {
        final Authentication authentication = event.getAuthentication();
        // Events with no authentication, or whose name fails Strings.isNotEmpty, publish nothing.
        // Event subclasses other than the three checked below also pass through without any
        // action.
        if (null != authentication && Strings.isNotEmpty(authentication.getName())) {
            String username = event.getAuthentication().getName();
            if (event instanceof AuthenticationFailureBadCredentialsEvent) {
                EventBusHolder.publish(new UnsuccessfulLoginEvent(username));
            } else if (event instanceof AuthenticationSuccessEvent) {
                EventBusHolder.publish(new LoginEvent(username));
            } else if (event instanceof LogoutSuccessEvent) {
                EventBusHolder.publish(new LogoutEvent(username));
            }
        }
    }
}
