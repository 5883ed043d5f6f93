/*
 * Guice module that binds ActorMaterializer to its provider and, while configuring, installs a
 * process-wide POI temp-file strategy built from the configured application title, so later POI
 * temp files use it.
 */
package excel;

import akka.stream.ActorMaterializer;

import com.google.inject.AbstractModule;

import excel.modules.ActorMaterializerProvider;
import excel.util.ServiceAwareTempFileCreationStrategy;

import org.apache.poi.util.TempFile;

import play.libs.akka.AkkaGuiceSupport;

import util.Configurations;

public class ExcelModule extends AbstractModule implements AkkaGuiceSupport {
  protected void configure() {
    bind(ActorMaterializer.class).toProvider(ActorMaterializerProvider.class);
    TempFile.setTempFileCreationStrategy(new ServiceAwareTempFileCreationStrategy(Configurations.getString("application-title")));
  }
}
