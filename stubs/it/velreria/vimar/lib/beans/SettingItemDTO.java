// Stand-in for the panel platform's setting bean: a value read from ContentDataWrapper.
package it.velreria.vimar.lib.beans;

public class SettingItemDTO {
    private final String value;

    public SettingItemDTO(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
