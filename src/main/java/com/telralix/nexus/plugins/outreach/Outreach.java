/*
 * Defines the outreach component's contract for fetching a page bundle for a user role and locale,
 * plus the role enum that maps a Shiro subject onto one of four roles.
 */
package com.telralix.nexus.plugins.outreach;

import com.telralix.nexus.plugins.outreach.internal.outreach.PageBundle;

import java.util.Locale;

import org.apache.shiro.subject.Subject;

/**
 * Outreach component.
 *
 */
public interface Outreach
{
  /**
   * Fetches a page-bundle.
   */
  PageBundle getPageBundle(User user, Locale locale);

  /**
   * Defined user roles.
   */
  enum User
  {
    NONE, ANONYMOUS, USER, ADMIN;

    @Override
    public String toString() {
      return name().toLowerCase(Locale.US);
    }

    /**
     * Checks run in order, so a subject holding both the anonymous and nx-admin roles maps to
     * ANONYMOUS; a null subject or an unauthenticated non-anonymous one maps to NONE.
     */
    public static User fromSubject(Subject subject) {
      if (subject == null) {
        return NONE;
      }
      if (subject.hasRole("anonymous")) {
        return ANONYMOUS;
      }
      if (subject.hasRole("nx-admin")) {
        return ADMIN;
      }
      if (subject.isAuthenticated()) {
        return USER;
      }
      return NONE;
    }
  }
}
