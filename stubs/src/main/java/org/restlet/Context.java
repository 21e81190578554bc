// Stand-in for Restlet 1.1: the context of a call.
package org.restlet;

public class Context
{
}
