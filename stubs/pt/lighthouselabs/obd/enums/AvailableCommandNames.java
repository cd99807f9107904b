/*
 * Stand-in for obd-java-api's old package name: hands on to com.github.pires:obd-java-api:1.0.
 */
package pt.lighthouselabs.obd.enums;

public enum AvailableCommandNames {

    ENGINE_RPM(com.github.pires.obd.enums.AvailableCommandNames.ENGINE_RPM);

    private final com.github.pires.obd.enums.AvailableCommandNames name;

    AvailableCommandNames(com.github.pires.obd.enums.AvailableCommandNames name) {
        this.name = name;
    }

    public String getValue() {
        return name.getValue();
    }
}
