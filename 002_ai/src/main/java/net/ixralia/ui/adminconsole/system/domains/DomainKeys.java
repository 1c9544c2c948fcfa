package net.ixralia.ui.adminconsole.system.domains;

/**
 * The keys of a domain editor's model.
 */
public enum DomainKeys {
	domainUid
}
