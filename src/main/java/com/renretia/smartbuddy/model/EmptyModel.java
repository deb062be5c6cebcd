/*
 * Declares no fields or methods, so its instances carry no data.
 */
package com.renretia.smartbuddy.model;

public class EmptyModel {
}
