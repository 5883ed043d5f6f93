package excel.util

import java.io.File

import org.apache.poi.util.{DefaultTempFileCreationStrategy, TempFile}

/**
  * Keeps Apache POI's temporary files in a folder of the system temp directory named for the
  * service, so that services sharing a machine keep their files apart.
  */
class ServiceAwareTempFileCreationStrategy(serviceName: String)
  extends DefaultTempFileCreationStrategy(new File(System.getProperty(TempFile.JAVA_IO_TMPDIR), serviceName))
