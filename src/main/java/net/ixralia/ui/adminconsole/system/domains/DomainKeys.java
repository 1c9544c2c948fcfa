/*
 * Key names for the domain model; the admin console stores the domain uid under domainUid.
 */
package net.ixralia.ui.adminconsole.system.domains;

public enum DomainKeys {
	domainUid
}
