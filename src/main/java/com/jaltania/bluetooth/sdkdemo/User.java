/*
 * Holds a user's profile in plain fields with defaults; Lombok's @Data adds getters, setters,
 * equals, hashCode and toString.
 */
package com.jaltania.bluetooth.sdkdemo;

import lombok.Data;

/**
 * The profile saved by saveUser. A profile never saved has these defaults.
 */
@Data
public class User {
    private String id = "";
    private int age = 25;
    /** 1 male, else female */
    private int gender = 1;
    /** cm */
    private Integer height = 170;
    /** kg */
    private Integer weight = 60;
}
