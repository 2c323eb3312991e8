/*
 * Empty class; it declares no constants or other members.
 */
package com.valneria.gpm.service;

public class ServiceConstants {

}
