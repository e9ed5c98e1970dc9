/*
 * Plain holder for one contact's name, phone, email and int status, with a getter and setter per
 * field and no checks. Any string field can be null, and status is 0 until it is set.
 */
package com.zalrebex.zangi.core.data.contact;

public class ContactInfo {
    private String name;
    private String phone;
    private String email;
    private int status;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getPhone() {
        return phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getStatus() {
        return status;
    }
}
