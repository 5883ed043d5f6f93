package excel.modules

import akka.actor.ActorSystem
import akka.stream.ActorMaterializer
import com.google.inject.{Inject, Provider, Singleton}

/**
  * Provider that makes an ActorMaterializer, built from the injected ActorSystem, available for injection.
  */
@Singleton
class ActorMaterializerProvider @Inject()(actorSystem: ActorSystem) extends Provider[ActorMaterializer] {
  override lazy val get: ActorMaterializer = ActorMaterializer()(actorSystem)
}
