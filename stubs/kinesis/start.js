// Stand-in for AWS Kinesis: starts kinesalite, a working Kinesis server, over HTTPS (its built-in
// certificate) on 127.0.0.1, in memory. Usage: node start.js [port], port 4567 by default, the one
// regions.xml names.
const port = Number(process.argv[2] || 4567)
const server = require('kinesalite')({ ssl: true }).listen(port, '127.0.0.1', () => {
  console.log(`kinesalite listening at https://127.0.0.1:${port}`)
})
process.on('SIGTERM', () => server.close(() => process.exit(0)))
