/*
 * Serializable row pairing an id and a wmi string with a make name; each setter assigns its field
 * and returns this, so calls chain, as in new VinMake().setWmi(w).setMake(m).
 */
package at.melrito.bk.beans.api;

import java.io.Serializable;

public class VinMake implements Serializable {

    private Long id;
    private String wmi;
    private String make;

    public Long getId() {
        return id;
    }

    public VinMake setId(Long id) {
        this.id = id;
        return this;
    }

    public String getWmi() {
        return wmi;
    }

    public VinMake setWmi(String wmi) {
        this.wmi = wmi;
        return this;
    }

    public String getMake() {
        return make;
    }

    public VinMake setMake(String make) {
        this.make = make;
        return this;
    }
}
