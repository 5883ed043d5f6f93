package util

import com.typesafe.config.{Config, ConfigFactory}

/**
  * Settings read from the application's configuration (application.conf over reference.conf).
  */
object Configurations {

  private lazy val config: Config = ConfigFactory.load()

  def getString(key: String): String = config.getString(key)
}
