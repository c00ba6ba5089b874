// Stand-in for AWS Kinesis: starts kinesalite, a working Kinesis server, over HTTPS (its built-in
// certificate) on 127.0.0.1, in memory. Usage: node start.js [port], port 4567 by default, the one
// regions.xml names, with room for 1000 shards.
// Kinesis returns DescribeStream's shards in pages of Limit (100 by default) after
// ExclusiveStartShardId, with HasMoreShards; kinesalite returns them all, so they are paged here.
const describeStream = require.resolve('kinesalite/actions/describeStream')
const describeAll = require(describeStream)
require.cache[describeStream].exports = (store, data, cb) => describeAll(store, data, (err, res) => {
  if (err) return cb(err)
  const shards = res.StreamDescription.Shards
  const start = shards.findIndex(shard => shard.ShardId === data.ExclusiveStartShardId) + 1
  const end = start + (data.Limit || 100)
  res.StreamDescription.Shards = shards.slice(start, end)
  res.StreamDescription.HasMoreShards = end < shards.length
  cb(null, res)
})
const port = Number(process.argv[2] || 4567)
const kinesalite = require('kinesalite')({ ssl: true, shardLimit: 1000 })
const server = kinesalite.listen(port, '127.0.0.1', () => {
  console.log(`kinesalite listening at https://127.0.0.1:${port}`)
})
process.on('SIGTERM', () => server.close(() => process.exit(0)))
