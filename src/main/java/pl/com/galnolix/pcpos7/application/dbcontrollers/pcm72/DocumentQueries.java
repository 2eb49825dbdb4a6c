package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

class DocumentQueries {
}
