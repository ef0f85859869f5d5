// Stand-in for the panel platform's notification bean: one notification read from ContentDataWrapper.
package it.velreria.vimar.lib.beans;

public class NotificationDTO {
    private final String description;

    public NotificationDTO(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
