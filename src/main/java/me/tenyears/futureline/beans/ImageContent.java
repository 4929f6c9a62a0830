/*
 * Joins text content and an image background into one type that has no members of its own.
 */
package me.tenyears.futureline.beans;

public interface ImageContent extends Content, ImageBackground {

}
