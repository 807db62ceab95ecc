/*
 * Abstract base whose subclasses must give toString, which PongCommand uses to produce its JSON
 * message.
 */
package com.obletec.howler.command;

public abstract class Command {

    @Override
    public abstract String toString();
}
