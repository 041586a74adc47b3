<!--- Stands for a component: the example host compiles it to coldfusion.xml.rpc.example.components.ConsumeData. --->
