/*
 * Holds one menu audit event as an immutable value: the action type and the searched text. Nothing
 * here rejects a null search.
 */
package com.brivitra.patientengagement.homepage.audit;

/**
 * An audit event for the home page menu: opened or closed, with the text searched for in it.
 */
public class HomePageMenuAuditEvent {
    /**
     * The only two actions this event can report.
     */
    public enum MenuActionType {
        MENU_OPEN,
        MENU_CLOSED
    }

    private final MenuActionType actionType;
    private final String search;

    public HomePageMenuAuditEvent(MenuActionType actionType, String search) {
        this.actionType = actionType;
        this.search = search;
    }

    public MenuActionType getActionType() {
        return actionType;
    }

    public String getSearch() {
        return search;
    }
}
