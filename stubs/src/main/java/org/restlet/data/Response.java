// Stand-in for Restlet 1.1: the response of a call; resources answer through their return value.
package org.restlet.data;

public class Response
{
}
