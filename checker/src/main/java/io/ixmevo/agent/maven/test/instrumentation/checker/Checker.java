/*
 * Declares two Maven POM checks, one named for profiles and one for the whole POM, each taking a
 * logger, a POM reader, a path and file name, and a modify flag.
 */
package io.ixmevo.agent.maven.test.instrumentation.checker;

import org.apache.logging.log4j.Logger;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;

public interface Checker {
    
    void checkProfiles(Logger logger, MavenXpp3Reader pomReader, String path, String fileName, Boolean shouldModify);
    
    void checkPom(Logger logger, MavenXpp3Reader pomReader, String path, String fileName, Boolean shouldModify);

}
