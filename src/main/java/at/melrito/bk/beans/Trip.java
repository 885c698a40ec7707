/*
 * Serializable holder for one trip: start and end times, plate, signature, driver, car and owner
 * details, area, reason, two ids, a GPS flag, a source and two Integer scanner fields. Most
 * setters return the same Trip so calls chain, as in new Trip().setId(5L).setArea(a).
 * setStart_time and setEnd_time return void, so a chain has to end with them or call them apart.
 */
package at.melrito.bk.beans;

import java.io.Serializable;
import java.util.Date;

public class Trip implements Serializable {

    /**
     * PDFViewer.savePdf builds its file name from this id through toString, so a Trip passed there
     * needs a non-null id.
     */
    private Long id;
    private Date start_time;
    private Date end_time;
    private String plate_number;
    private String signature;
    private String driver_name;
    private String driver_misc;
    private String car_make;
    private String car_model;
    private String car_vin;
    private String driver_license;
    private String area;
    private String reason;
    private String owner_name;
    /**
     * driver_id and plate_id are kept beside the driver_name and plate_number text; nothing here
     * keeps the ids and texts consistent with each other.
     */
    private Long driver_id;
    private Long plate_id;
    /**
     * Boxed Boolean, so besides true and false it can also be null when never set.
     */
    private Boolean gpstracking;
    private String source;

    /**
     * Boxed Integers as well, so an unset value stays null rather than 0.
     */
    private Integer vin_scanner_used;
    private Integer license_scanner_used;

    public Long getPlate_id() {
        return plate_id;
    }

    /**
     * Each Trip-returning setter assigns exactly one field and returns this.
     */
    public Trip setPlate_id(Long plate_id) {
        this.plate_id = plate_id;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public Trip setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public String getArea() {
        return area;
    }

    public Trip setArea(String area) {
        this.area = area;
        return this;
    }

    public Long getDriver_id() {
        return driver_id;
    }

    public Trip setDriver_id(Long driver_id) {
        this.driver_id = driver_id;
        return this;
    }

    public String getDriver_name() {
        return driver_name;
    }

    public Trip setDriver_name(String driver_name) {
        this.driver_name = driver_name;
        return this;
    }

    public String getDriver_license() {
        return driver_license;
    }

    public Trip setDriver_license(String driver_license) {
        this.driver_license = driver_license;
        return this;
    }

    public String getCar_vin() {
        return car_vin;
    }

    public Trip setCar_vin(String car_vin) {
        this.car_vin = car_vin;
        return this;
    }

    public String getCar_make() {
        return car_make;
    }

    public Trip setCar_make(String car_make) {
        this.car_make = car_make;
        return this;
    }

    public String getCar_model() {
        return car_model;
    }

    public Trip setCar_model(String car_model) {
        this.car_model = car_model;
        return this;
    }

    public Long getId() {
        return id;
    }

    public Trip setId(Long id) {
        this.id = id;
        return this;
    }

    public Date getStart_time() {
        return start_time;
    }

    /**
     * Returns void, unlike most setters here, so it cannot sit in the middle of a chain.
     */
    public void setStart_time(Date start_time) {
        this.start_time = start_time;
    }

    public Date getEnd_time() {
        return end_time;
    }

    public void setEnd_time(Date end_time) {
        this.end_time = end_time;
    }

    public String getPlate_number() {
        return plate_number;
    }

    public Trip setPlate_number(String plate_number) {
        this.plate_number = plate_number;
        return this;
    }

    public String getSignature() {
        return signature;
    }

    public Trip setSignature(String signature) {
        this.signature = signature;
        return this;
    }

    public String getDriver_misc() {
        return driver_misc;
    }

    public Trip setDriver_misc(String driver_misc) {
        this.driver_misc = driver_misc;
        return this;
    }

    public Boolean getGpstracking() {
        return gpstracking;
    }

    public Trip setGpstracking(Boolean gpstracking) {
        this.gpstracking = gpstracking;
        return this;
    }

    public String getOwner_name() {
        return owner_name;
    }

    public Trip setOwner_name(String owner_name) {
        this.owner_name = owner_name;
        return this;
    }

    public String getSource() {
        return source;
    }

    public Trip setSource(String source) {
        this.source = source;
        return this;
    }

    public Integer getVin_scanner_used() {
        return vin_scanner_used;
    }

    public Trip setVin_scanner_used(Integer vin_scanner_used) {
        this.vin_scanner_used = vin_scanner_used;
        return this;
    }

    public Integer getLicense_scanner_used() {
        return license_scanner_used;
    }

    public Trip setLicense_scanner_used(Integer license_scanner_used) {
        this.license_scanner_used = license_scanner_used;
        return this;
    }
}
